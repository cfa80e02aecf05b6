/*
 * Bound function value for availableKeyPackage of one CoordinatorService, mapping a
 * PublishedKeyPackageRecord to a JsonObject.
 */
package tools.relay.newlay.cordn.service

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.serialization.json.JsonObject
import tools.relay.newlay.cordn.storage.PublishedKeyPackageRecord

/**
 * The name and signature strings only describe the target; invoke calls availableKeyPackage
 * directly.
 */
private class CoordinatorServiceListAvailableKeyPackagesResult3(
    receiver: CoordinatorService,
) : FunctionReferenceImpl(
    1,
    receiver,
    CoordinatorService::class.java,
    "availableKeyPackage",
    "availableKeyPackage(Ltools/relay/newlay/cordn/storage/PublishedKeyPackageRecord;)Lkotlinx/serialization/json/JsonObject;",
    0,
), Function1<PublishedKeyPackageRecord, Any?> {
    override fun invoke(p0: PublishedKeyPackageRecord) = (receiver as CoordinatorService).availableKeyPackage(p0)
}
