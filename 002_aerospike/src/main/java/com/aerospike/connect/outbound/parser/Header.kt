/*
 * Decodes a record header's info2 and info3 flag bytes into an operation kind, a
 * RecordExistsAction and a GenerationPolicy, and carries generation, time to live and the field
 * and op counts unchanged. The init block tests info2 masks 1, 2 and 16 once and stores four
 * mutually exclusive kinds, each needing mask 1 set. The is-accessors only read those stored
 * results, while getRecordExistsAction and generationPolicy test other bits on every call.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.client.policy.GenerationPolicy
import com.aerospike.client.policy.RecordExistsAction

class Header(
    val info2: Byte = 0,
    val info3: Byte = 0,
    val generation: Int = 0,
    val timeToLive: Int = 0,
    val numberOfFields: Short = 0,
    val numberOfOps: Short = 0
) {
    private val info2WriteFlag: Boolean
    private val info2DeleteFlag: Boolean
    private val info2DurableDeleteFlag: Boolean
    private val info2Write: Boolean
    private val info2WriteWithBinLut: Boolean
    private val info2Delete: Boolean
    private val info2DurableDelete: Boolean

    /**
     * Writes with and without the bin LUT flag both count, so info2 = 1 and info2 = 17 (1 or 16)
     * both return true.
     */
    fun isInfo2Write(): Boolean {
        return info2Write || info2WriteWithBinLut
    }

    fun isInfo2Delete(): Boolean {
        return info2Delete
    }

    fun isInfo2DurableDelete(): Boolean {
        return info2DurableDelete
    }

    /**
     * The first matching test wins, so info3 = 24 (8 and 16) gives UPDATE_ONLY, and info2 bit 32
     * is only consulted when none of the info3 bits are set.
     */
    fun getRecordExistsAction(): RecordExistsAction {
        // info3 bits: 8 = update only, 16 = create or replace, 32 = replace only;
        // info2 bit 32 = create only.
        return when {
            (info3.toInt() and 8) !=0 -> RecordExistsAction.UPDATE_ONLY
            (info3.toInt() and 16) !=0 -> RecordExistsAction.REPLACE
            (info3.toInt() and 32) !=0 -> RecordExistsAction.REPLACE_ONLY
            (info2.toInt() and 32) !=0 -> RecordExistsAction.CREATE_ONLY
            else -> RecordExistsAction.UPDATE
        }
    }

    // info2 bits: 4 = expect generation equal, 8 = expect generation greater.
    val generationPolicy: GenerationPolicy
        get() = when {
            (info2.toInt() and 4) !=0 -> GenerationPolicy.EXPECT_GEN_EQUAL
            (info2.toInt() and 8) !=0 -> GenerationPolicy.EXPECT_GEN_GT
            else -> GenerationPolicy.NONE
        }

    companion object {
        /**
         * Single-bit masks with values 1, 2 and 16 that the init block tests against info2.
         */
        private const val INFO2_WRITE: Byte = (1 shl 0).toByte()
        private const val INFO2_DELETE: Byte = (1 shl 1).toByte()
        private const val INFO2_DURABLE_DELETE: Byte = (1 shl 4).toByte()
    }

    init {
        info2WriteFlag = (info2.toInt() and INFO2_WRITE.toInt()) !=0
        info2DeleteFlag = (info2.toInt() and INFO2_DELETE.toInt()) !=0
        info2DurableDeleteFlag = (info2.toInt() and INFO2_DURABLE_DELETE.toInt()) !=0
        // Examples: info2 = 3 gives info2Delete, 19 gives info2DurableDelete, and 2 alone leaves
        // all four false because the write bit is clear.
        info2Write = info2WriteFlag && !info2DeleteFlag && !info2DurableDeleteFlag
        info2WriteWithBinLut = info2WriteFlag && !info2DeleteFlag && info2DurableDeleteFlag
        info2Delete = info2WriteFlag && info2DeleteFlag && !info2DurableDeleteFlag
        info2DurableDelete = info2WriteFlag && info2DeleteFlag && info2DurableDeleteFlag
    }
}
