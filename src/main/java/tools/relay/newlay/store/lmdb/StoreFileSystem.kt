/*
 * Provides the host file system that StoreEnv uses to create and list directories.
 */
package tools.relay.newlay.store.lmdb

import okio.FileSystem

val storeFileSystem: FileSystem = FileSystem.SYSTEM
