package tools.relay.newlay.android

/** What [BackupService] is doing; polled by the activity, checked before the relay starts. */
enum class BackupPhase { IDLE, BACKING_UP, RESTORING }
