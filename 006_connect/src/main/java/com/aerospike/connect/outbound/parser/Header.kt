/*
 * Decodes the flag bytes and counts of a record header. Write versus delete comes from three info2
 * bits taken together. getRecordExistsAction and getGenerationPolicy test single bits in a fixed
 * priority order and fall back to UPDATE and NONE.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.client.policy.GenerationPolicy
import com.aerospike.client.policy.RecordExistsAction
import kotlin.experimental.and

class Header(
    val info2: Byte = 0,
    val info3: Byte = 0,
    val generation: Int = 0,
    val timeToLive: Int = 0,
    val numberOfFields: Short = 0,
    val numberOfOps: Short = 0
) {
    /**
     * Infix and binds tighter than !=, so this reads as (info2 and INFO2_WRITE) != 0, the same
     * form as the parenthesised durable-delete test.
     */
    private val info2WriteFlag = info2 and INFO2_WRITE != 0.toByte()
    private val info2DeleteFlag = info2 and INFO2_DELETE != 0.toByte()
    private val info2DurableDeleteFlag = (info2 and INFO2_DURABLE_DELETE) != 0.toByte()
    /**
     * The four cases all need the write bit. For example, info2 = 0x11 is a write with bin LUT,
     * 0x03 a delete and 0x13 a durable delete. Delete bits without the write bit make all four
     * false.
     */
    private val info2Write = info2WriteFlag && ! info2DeleteFlag && ! info2DurableDeleteFlag
    private val info2WriteWithBinLut = info2WriteFlag && ! info2DeleteFlag && info2DurableDeleteFlag
    private val info2Delete = info2WriteFlag && info2DeleteFlag && ! info2DurableDeleteFlag
    private val info2DurableDelete = info2WriteFlag && info2DeleteFlag && info2DurableDeleteFlag

    val isInfo2Write: Boolean
        get() {
            return info2Write || info2WriteWithBinLut
        }

    val isInfo2Delete: Boolean
        get() {
            return info2Delete
        }

    val isInfo2DurableDelete: Boolean
        get() {
            return info2DurableDelete
        }

    fun getRecordExistsAction(): RecordExistsAction {
        // The first set bit wins, so info3 = 0x18 gives UPDATE_ONLY. The info2 bit 0x20 for
        // CREATE_ONLY is consulted only when none of these info3 bits is set.
        return if ((info3 and 8) != 0.toByte()) {
            RecordExistsAction.UPDATE_ONLY
        } else if ((info3 and 0x10) != 0.toByte()) {
            RecordExistsAction.REPLACE
        } else if ((info3 and 0x20) != 0.toByte()) {
            RecordExistsAction.REPLACE_ONLY
        } else if ((info2 and 0x20) != 0.toByte()) {
            RecordExistsAction.CREATE_ONLY
        } else {
            RecordExistsAction.UPDATE
        }
    }

    fun getGenerationPolicy(): GenerationPolicy {
        // Bit 4 is checked before bit 8, so info2 = 0x0C yields EXPECT_GEN_EQUAL.
        return if ((info2 and 4) != 0.toByte()) {
            GenerationPolicy.EXPECT_GEN_EQUAL
        } else if ((info2 and 8) != 0.toByte()) {
            GenerationPolicy.EXPECT_GEN_GT
        } else {
            GenerationPolicy.NONE
        }
    }

    companion object {
        private const val INFO2_WRITE: Byte = 1

        private const val INFO2_DELETE: Byte = 2

        private const val INFO2_DURABLE_DELETE: Byte = 16 /* Durably delete record */
    }
}
