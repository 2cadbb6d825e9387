package com.caltetix.galvevia.clients.data

suspend fun ProjectVM.openMonitorWithScopeBody() {
	// Monitor events for this project go to openMonitorCallback(this).
	_sseRepo.connectMonitor(_id, openMonitorCallback(this))
}
