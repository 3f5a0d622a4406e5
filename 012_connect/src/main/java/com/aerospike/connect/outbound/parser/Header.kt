package com.aerospike.connect.outbound.parser

import com.aerospike.client.policy.GenerationPolicy
import com.aerospike.client.policy.RecordExistsAction

/**
 * Holds a parsed message header and decodes its info2 and info3 bit flags into a record action and
 * client write policies.
 */
class Header(val info2: Byte = 0,
             val info3: Byte = 0,
             val generation: Int = 0,
             val timeToLive: Int = 0,
             val numberOfFields: Short = 0,
             val numberOfOps: Short = 0) {
    private val info2WriteFlag = (info2.toInt() and INFO2_WRITE.toInt()) != 0
    private val info2DeleteFlag = (info2.toInt() and INFO2_DELETE.toInt()) != 0
    private val info2DurableDeleteFlag = (info2.toInt() and INFO2_DURABLE_DELETE.toInt()) != 0
    /**
     * These four flags split info2 by the write, delete and durable-delete bits, so at most one is
     * true; without the write bit all four are false. For example, 0x13 (bits 0, 1 and 4) is a
     * durable delete, and 0x11 is a write with bin LUT.
     */
    private val info2Write = info2WriteFlag && !info2DeleteFlag && !info2DurableDeleteFlag
    private val info2WriteWithBinLut = info2WriteFlag && !info2DeleteFlag && info2DurableDeleteFlag
    private val info2Delete = info2WriteFlag && info2DeleteFlag && !info2DurableDeleteFlag
    private val info2DurableDelete = info2WriteFlag && info2DeleteFlag && info2DurableDeleteFlag

    /**
     * A write with bin LUT also counts as a write here.
     */
    fun isInfo2Write() = info2Write || info2WriteWithBinLut
    fun isInfo2Delete() = info2Delete
    fun isInfo2DurableDelete() = info2DurableDelete
    /**
     * The first match wins, and info3 bits are checked before info2 bit 32. For example, info3 =
     * 24 (bits 8 and 16) gives UPDATE_ONLY. When no tested bit is set, the result is UPDATE.
     */
    fun getRecordExistsAction() = when {
        (info3.toInt() and 8) != 0 -> RecordExistsAction.UPDATE_ONLY
        (info3.toInt() and 16) != 0 -> RecordExistsAction.REPLACE
        (info3.toInt() and 32) != 0 -> RecordExistsAction.REPLACE_ONLY
        (info2.toInt() and 32) != 0 -> RecordExistsAction.CREATE_ONLY
        else -> RecordExistsAction.UPDATE
    }

    /**
     * When info2 has both bit 4 and bit 8 set, EXPECT_GEN_EQUAL wins because it is checked first.
     */
    fun getGenerationPolicy() = when {
        (info2.toInt() and 4) != 0 -> GenerationPolicy.EXPECT_GEN_EQUAL
        (info2.toInt() and 8) != 0 -> GenerationPolicy.EXPECT_GEN_GT
        else -> GenerationPolicy.NONE
    }

    companion object {
        // info2 bit flags of the Aerospike wire protocol
        private const val INFO2_WRITE: Byte = (1 shl 0).toByte()
        private const val INFO2_DELETE: Byte = (1 shl 1).toByte()
        /**
         * Value 16, a Byte inferred from toByte.
         */
        private const val INFO2_DURABLE_DELETE = (1 shl 4).toByte()
    }
}
