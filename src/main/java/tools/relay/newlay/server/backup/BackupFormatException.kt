package tools.relay.newlay.server.backup

import java.io.IOException

/** The archive is not a newlay backup, or not one this binary can read. */
class BackupFormatException(message: String) : IOException(message)
