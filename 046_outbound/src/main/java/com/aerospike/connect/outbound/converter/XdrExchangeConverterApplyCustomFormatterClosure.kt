/*
 * Adapts one routed record into the FormatterInput that a custom formatter reads. It supplies the
 * source change notification from the InternalCNR, the record already formatted for the route, and
 * the route itself.
 */
package com.aerospike.connect.outbound.converter

import com.aerospike.connect.outbound.ChangeNotificationRecord
import com.aerospike.connect.outbound.format.FormatterInput
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.routing.OutboundRoute

class XdrExchangeConverterApplyCustomFormatterClosure internal constructor(
    private val internalCNR: XdrExchangeConverter.InternalCNR,
    private val outboundRecord: OutboundRecord<OutboundMetadata>,
    private val route: OutboundRoute<*>
) : FormatterInput<OutboundMetadata> {

    /**
     * This is a getter, not a stored value, so each read goes back to internalCNR.
     */
    override val record: ChangeNotificationRecord
        get() = internalCNR.changeNotificationRecord
    override val formattedRecord: OutboundRecord<OutboundMetadata>
        get() = outboundRecord
    override val outboundRoute: OutboundRoute<*>
        get() = route
}
