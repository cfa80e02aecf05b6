/*
 * Bound function value for pendingJoinRequest of one CoordinatorService, mapping a
 * JoinRequestRecord to its JsonObject.
 */
package tools.relay.newlay.cordn.service

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.serialization.json.JsonObject
import tools.relay.newlay.cordn.storage.JoinRequestRecord

/**
 * Arity 1 plus the receiver handed to the superclass fix every call to that one instance.
 */
private class CoordinatorServiceFetchManyPendingJoinRequestsResult3(
    receiver: CoordinatorService,
) : FunctionReferenceImpl(
    1,
    receiver,
    CoordinatorService::class.java,
    "pendingJoinRequest",
    "pendingJoinRequest(Ltools/relay/newlay/cordn/storage/JoinRequestRecord;)Lkotlinx/serialization/json/JsonObject;",
    0,
), Function1<JoinRequestRecord, Any?> {
    /**
     * The result is typed Any? to satisfy Function1<JoinRequestRecord, Any?>.
     */
    override fun invoke(p0: JoinRequestRecord) = (receiver as CoordinatorService).pendingJoinRequest(p0)
}
