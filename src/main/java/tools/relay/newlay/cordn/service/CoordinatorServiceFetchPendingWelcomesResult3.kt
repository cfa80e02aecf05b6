/*
 * Bound function value for pendingWelcome of one CoordinatorService, mapping a WelcomeQueueRecord
 * to its JsonObject.
 */
package tools.relay.newlay.cordn.service

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.serialization.json.JsonObject
import tools.relay.newlay.cordn.storage.WelcomeQueueRecord

private class CoordinatorServiceFetchPendingWelcomesResult3(
    receiver: CoordinatorService,
) : FunctionReferenceImpl(
    1,
    receiver,
    CoordinatorService::class.java,
    "pendingWelcome",
    "pendingWelcome(Ltools/relay/newlay/cordn/storage/WelcomeQueueRecord;)Lkotlinx/serialization/json/JsonObject;",
    0,
), Function1<WelcomeQueueRecord, Any?> {
    /**
     * The receiver held by the superclass is cast back to CoordinatorService on each call.
     */
    override fun invoke(p0: WelcomeQueueRecord) = (receiver as CoordinatorService).pendingWelcome(p0)
}
