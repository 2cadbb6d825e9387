package com.caltetix.galvevia.clients.data

suspend fun ProjectVM.openMonitorWithScopeBody() {
	// Monitor events for this project go to handleMonitorEvent.
	_sseRepo.connectMonitor(_id) { handleMonitorEvent(it) }
}
