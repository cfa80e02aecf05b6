/*
 * Turns wireGroupMessage of one CoordinatorService into a one-argument function value over
 * GroupMessageRecord; the name and JVM signature strings describe that target to
 * FunctionReferenceImpl.
 */
package tools.relay.newlay.cordn.service

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.serialization.json.JsonObject
import tools.relay.newlay.cordn.storage.GroupMessageRecord

/**
 * Bound reference to [CoordinatorService.wireGroupMessage].
 */
private class CoordinatorServiceFetchManyGroupMessagesResult3(
    receiver: CoordinatorService,
) : FunctionReferenceImpl(
    1,
    receiver,
    CoordinatorService::class.java,
    "wireGroupMessage",
    "wireGroupMessage(Ltools/relay/newlay/cordn/storage/GroupMessageRecord;)Lkotlinx/serialization/json/JsonObject;",
    0,
), Function1<GroupMessageRecord, Any?> {
    /**
     * Casts the bound receiver back to CoordinatorService and forwards the record; the JsonObject
     * comes back typed as Any?.
     */
    override fun invoke(p0: GroupMessageRecord) = (receiver as CoordinatorService).wireGroupMessage(p0)
}
