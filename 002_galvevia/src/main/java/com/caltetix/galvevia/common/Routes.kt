/*
 * Declares every endpoint of the API as a shared typed descriptor: each value ties a path and an
 * Elevation level to its request and response types, so code that builds or serves a call can take
 * those types from one place. Nested objects group routes by resource, and routes whose type
 * includes Uuid carry that id as a parameter next to the base path. The SSE and CSE groups
 * describe event streams rather than request and response calls, and each is typed by the event it
 * carries.
 */
package com.caltetix.galvevia.common

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Opting in here covers every Uuid-typed route below, since kotlin.uuid.Uuid is an experimental
 * API that would otherwise need opt-in at each use.
 */
@OptIn(ExperimentalUuidApi::class)
public object Routes {
    /**
     * Outside Auth, this root route is the only one tagged UN_AUTH, so it needs no login.
     */
    public val handshake: ApiRoute.GetRoute<HandshakeResponse> =
        ApiRoute.get("/", Elevation.UN_AUTH)
    public val home: ApiRoute.GetRoute<HomeResponse> =
        ApiRoute.get("/home", Elevation.AUTH)
    /**
     * Answers with the same HomeResponse type as home.
     */
    public val migrate0To1: ApiRoute.PostRoute<Migrate0To1Request, HomeResponse> =
        ApiRoute.post("/migrate/0-1", Elevation.AUTH)

    public object Auth {
        // Login, signup and refresh are tagged UN_AUTH and all three return a TokenResponse, while
        // both logout routes need AUTH.
        public val login: ApiRoute.PostRoute<LoginRequest, TokenResponse> =
            ApiRoute.post("/login", Elevation.UN_AUTH)
        public val signup: ApiRoute.PostRoute<SignupRequest, TokenResponse> =
            ApiRoute.post("/signup", Elevation.UN_AUTH)
        public val logout: ApiRoute.PostRoute<LogoutRequest, EmptyResponse> =
            ApiRoute.post("/logout", Elevation.AUTH)
        public val logoutEverywhere: ApiRoute.PostRoute<EmptyRequest, EmptyResponse> =
            ApiRoute.post("/logout/all", Elevation.AUTH)
        public val refresh: ApiRoute.PostRoute<RefreshRequest, TokenResponse> =
            ApiRoute.post("/refresh", Elevation.UN_AUTH)

        public object Invite {
            // All three invite routes share the path /invite and differ only by method, and delete
            // adds a Uuid to pick the invite. Each needs ADMIN.
            public val new: ApiRoute.PostRoute<InviteRequest, UuidResponse> =
                ApiRoute.post("/invite", Elevation.ADMIN)
            public val list: ApiRoute.GetRoute<InviteListResponse> =
                ApiRoute.get("/invite", Elevation.ADMIN)
            public val delete: ApiRoute.DeleteRoute1<Uuid, EmptyResponse> =
                ApiRoute.deleteUuidNoRes("/invite", Elevation.ADMIN)
        }

        public object User {
            /**
             * As with Invite, list, update and delete share /user and need ADMIN. Update and
             * delete take the user's Uuid and return EmptyResponse.
             */
            public val list: ApiRoute.GetRoute<UserListResponse> =
                ApiRoute.get("/user", Elevation.ADMIN)
            public val update: ApiRoute.PatchRoute1<Uuid, UserUpdateRequest, EmptyResponse> =
                ApiRoute.patchUuidNoRes("/user", Elevation.ADMIN)
            public val delete: ApiRoute.DeleteRoute1<Uuid, EmptyResponse> =
                ApiRoute.deleteUuidNoRes("/user", Elevation.ADMIN)
        }
    }

    public object Project {
        /**
         * Only new and get answer with a ProjectResponse, and get takes the project Uuid. Update
         * and delete return EmptyResponse.
         */
        public val new: ApiRoute.PostRoute<ProjectRequest, ProjectResponse> =
            ApiRoute.post("/project", Elevation.AUTH)
        public val get: ApiRoute.GetRoute1<Uuid, ProjectResponse> =
            ApiRoute.getUuid("/project", Elevation.AUTH)
        public val update: ApiRoute.PatchRoute1<Uuid, PartialProjectRequest, EmptyResponse> =
            ApiRoute.patchUuidNoRes("/project", Elevation.AUTH)
        public val delete: ApiRoute.DeleteRoute1<Uuid, EmptyResponse> =
            ApiRoute.deleteUuidNoRes("/project", Elevation.AUTH)
        /**
         * Has its own path, /project/monitor, and is keyed by a Uuid like the other project
         * routes.
         */
        public val rmMonitor: ApiRoute.DeleteRoute1<Uuid, EmptyResponse> =
            ApiRoute.deleteUuidNoRes("/project/monitor", Elevation.AUTH)
    }

    public object Benchmark {
        /**
         * Benchmark, like Version below, has no get route. New returns a BenchmarkResponse, while
         * update and delete return EmptyResponse.
         */
        public val new: ApiRoute.PostRoute<BenchmarkRequest, BenchmarkResponse> =
            ApiRoute.post("/benchmark", Elevation.AUTH)
        public val update: ApiRoute.PatchRoute1<Uuid, PartialBenchmarkRequest, EmptyResponse> =
            ApiRoute.patchUuidNoRes("/benchmark", Elevation.AUTH)
        public val delete: ApiRoute.DeleteRoute1<Uuid, EmptyResponse> =
            ApiRoute.deleteUuidNoRes("/benchmark", Elevation.AUTH)
    }

    public object Version {
        public val new: ApiRoute.PostRoute<VersionRequest, VersionResponse> =
            ApiRoute.post("/version", Elevation.AUTH)
        public val update: ApiRoute.PatchRoute1<Uuid, PartialVersionRequest, EmptyResponse> =
            ApiRoute.patchUuidNoRes("/version", Elevation.AUTH)
        public val delete: ApiRoute.DeleteRoute1<Uuid, EmptyResponse> =
            ApiRoute.deleteUuidNoRes("/version", Elevation.AUTH)
    }

    public object Entry {
        /**
         * Entries can only be created or deleted, since no update route is declared.
         */
        public val new: ApiRoute.PostRoute<EntryRequest, EntryResponse> =
            ApiRoute.post("/entry", Elevation.AUTH)
        public val delete: ApiRoute.DeleteRoute1<Uuid, EmptyResponse> =
            ApiRoute.deleteUuidNoRes("/entry", Elevation.AUTH)
    }

    public object SSE {
        public val home: SSERoute.SSERoute0<HomeEvent> =
            SSERoute.noArgs("/rt/home", Elevation.AUTH)
        /**
         * This is the only stream tagged ADMIN.
         */
        public val admin: SSERoute.SSERoute0<AdminEvent> =
            SSERoute.noArgs("/rt/admin", Elevation.ADMIN)
        /**
         * These two streams are keyed by a Uuid, unlike the noArgs streams above.
         */
        public val projectSpecific: SSERoute.SSERoute1<Uuid, ProjectEvent> =
            SSERoute.uuid("/rt/project", Elevation.AUTH)
        public val monitor: SSERoute.SSERoute1<Uuid, ServerMonitorEvent> =
            SSERoute.uuid("/rt/monitor", Elevation.AUTH)
    }

    public object CSE {
        /**
         * Shares its Uuid key and name with SSE.monitor, but uses the /stream prefix and carries
         * ClientMonitorEvent instead of ServerMonitorEvent.
         */
        public val monitor: CSERoute.CSERoute1<Uuid, ClientMonitorEvent> =
            CSERoute.uuid("/stream/monitor", Elevation.AUTH)
    }
}
