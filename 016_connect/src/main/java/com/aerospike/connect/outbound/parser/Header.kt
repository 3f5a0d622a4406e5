/*
 * Holds the numeric fields of a record header and decodes its info2 and info3 flag bytes into
 * delete flags, a record-exists action and a generation policy.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.client.policy.GenerationPolicy
import com.aerospike.client.policy.RecordExistsAction

class Header(
     internal val info2: Byte = 0,
     internal val info3: Byte = 0,
     val generation: Int = 0,
     val timeToLive: Int = 0,
     val lastUpdateTime: Int = 0,
     val numberOfFields: Short = 0,
     val numberOfOps: Short = 0,
     private val INFO2_DELETE: Byte = 1.shl(1).toByte(),
     private val INFO2_DURABLE_DELETE: Byte = 1.shl(4).toByte(),
) {

    /**
     * The delete mask is bit 1 (value 2), so info2 = 3 counts as a delete.
     */
    fun isInfo2Delete(): Boolean = (info2.toInt() and INFO2_DELETE.toInt()) != 0

    fun isInfo2DurableDelete(): Boolean = (info2.toInt() and INFO2_DURABLE_DELETE.toInt()) != 0

    /**
     * Bits are tested in order, so info3 bits win over the info2 create-only bit: info3 = 0x18
     * sets bits 3 and 4 and gives UPDATE_ONLY, and no bit set gives UPDATE.
     */
    fun getRecordExistsAction() = when {
        info3.toInt() and 1.shl(3) != 0 -> RecordExistsAction.UPDATE_ONLY
        info3.toInt() and 1.shl(4) != 0 -> RecordExistsAction.REPLACE
        info3.toInt() and 1.shl(5) != 0 -> RecordExistsAction.REPLACE_ONLY
        info2.toInt() and 1.shl(5) != 0 -> RecordExistsAction.CREATE_ONLY
        else -> RecordExistsAction.UPDATE
    }

    /**
     * If both bit 2 and bit 3 are set, EXPECT_GEN_EQUAL wins because it is tested first.
     */
    fun getGenerationPolicy() = when {
        info2.toInt() and 1.shl(2) != 0 -> GenerationPolicy.EXPECT_GEN_EQUAL
        info2.toInt() and 1.shl(3) != 0 -> GenerationPolicy.EXPECT_GEN_GT
        else -> GenerationPolicy.NONE
    }
}
