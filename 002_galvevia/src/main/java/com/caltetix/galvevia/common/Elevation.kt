/*
 * Defines three access levels in declaration order, so their ordinals run from 0 to 2.
 */
package com.caltetix.galvevia.common

enum class Elevation {
    UN_AUTH, AUTH, ADMIN;
}
