/*
 * Gives names and classifications for integer response codes. describe turns a code into a
 * readable name. isRetryable and isSessionLost sort codes into transient failures and lost session
 * or transaction state. The constants run without gaps from 0x2000 to 0x2020, and NAMES is keyed
 * on those same constants. A new code therefore needs both a constant and a table entry before
 * describe can name it.
 */
package com.calsarex.camera.ptp

object PtpResponses {
    const val RC_UNDEFINED = 0x2000
    /**
     * RC_OK is the only success value here, and both classifiers return false for it.
     */
    const val RC_OK = 0x2001
    const val RC_GENERAL_ERROR = 0x2002
    const val RC_SESSION_NOT_OPEN = 0x2003
    const val RC_INVALID_TRANSACTION_ID = 0x2004
    const val RC_OPERATION_NOT_SUPPORTED = 0x2005
    const val RC_PARAMETER_NOT_SUPPORTED = 0x2006
    const val RC_INCOMPLETE_TRANSFER = 0x2007
    const val RC_INVALID_STORAGE_ID = 0x2008
    const val RC_INVALID_OBJECT_HANDLE = 0x2009
    const val RC_DEVICE_PROP_NOT_SUPPORTED = 0x200A
    const val RC_INVALID_OBJECT_FORMAT_CODE = 0x200B
    const val RC_STORE_FULL = 0x200C
    const val RC_OBJECT_WRITE_PROTECTED = 0x200D
    const val RC_STORE_READ_ONLY = 0x200E
    const val RC_ACCESS_DENIED = 0x200F
    const val RC_NO_THUMB_PRESENT = 0x2010
    const val RC_SELF_TEST_FAILED = 0x2011
    const val RC_PARTIAL_DELETION = 0x2012
    /** PTP_RC_StoreNotAvailable — treated as retryable. */
    const val RC_STORE_NOT_AVAILABLE = 0x2013
    const val RC_SPEC_FORMAT_UNSUPPORTED = 0x2014
    /** PTP_RC_NoValidObjectInfo. */
    const val RC_NO_VALID_OBJECT_INFO = 0x2015
    const val RC_INVALID_CODE_FORMAT = 0x2016
    const val RC_UNKNOWN_VENDOR_CODE_2017 = 0x2017
    const val RC_CAPTURE_ALREADY_TRIGGERED = 0x2018
    /**
     * This is one of exactly two codes that isRetryable accepts.
     */
    const val RC_DEVICE_BUSY = 0x2019
    const val RC_INVALID_PARENT_OBJECT = 0x201A
    const val RC_INVALID_DEVICE_PROP_FORMAT = 0x201B
    const val RC_INVALID_DEVICE_PROP_VALUE = 0x201C
    const val RC_INVALID_PARAMETER = 0x201D
    const val RC_SESSION_ALREADY_OPEN = 0x201E
    const val RC_TRANSACTION_CANCELLED = 0x201F
    const val RC_SPEC_DESTINATION_UNSUPPORTED = 0x2020

    /**
     * The keys are the constants themselves. A code missing from this map still works with
     * isRetryable and isSessionLost, but describe falls back to hex for it.
     */
    private val NAMES: Map<Int, String> = mapOf(
        RC_UNDEFINED to "Undefined",
        RC_OK to "OK",
        RC_GENERAL_ERROR to "GeneralError",
        RC_SESSION_NOT_OPEN to "SessionNotOpen",
        RC_INVALID_TRANSACTION_ID to "InvalidTransactionID",
        RC_OPERATION_NOT_SUPPORTED to "OperationNotSupported",
        RC_PARAMETER_NOT_SUPPORTED to "ParameterNotSupported",
        RC_INCOMPLETE_TRANSFER to "IncompleteTransfer",
        RC_INVALID_STORAGE_ID to "InvalidStorageID",
        RC_INVALID_OBJECT_HANDLE to "InvalidObjectHandle",
        RC_DEVICE_PROP_NOT_SUPPORTED to "DevicePropNotSupported",
        RC_INVALID_OBJECT_FORMAT_CODE to "InvalidObjectFormatCode",
        RC_STORE_FULL to "StoreFull",
        RC_OBJECT_WRITE_PROTECTED to "ObjectWriteProtected",
        RC_STORE_READ_ONLY to "StoreReadOnly",
        RC_ACCESS_DENIED to "AccessDenied",
        RC_NO_THUMB_PRESENT to "NoThumbnailPresent",
        RC_SELF_TEST_FAILED to "SelfTestFailed",
        RC_PARTIAL_DELETION to "PartialDeletion",
        RC_STORE_NOT_AVAILABLE to "StoreNotAvailable",
        RC_SPEC_FORMAT_UNSUPPORTED to "SpecificationByFormatUnsupported",
        RC_NO_VALID_OBJECT_INFO to "NoValidObjectInfo",
        RC_INVALID_CODE_FORMAT to "InvalidCodeFormat",
        RC_UNKNOWN_VENDOR_CODE_2017 to "UnknownVendorCode",
        RC_CAPTURE_ALREADY_TRIGGERED to "CaptureAlreadyTerminated",
        RC_DEVICE_BUSY to "DeviceBusy",
        RC_INVALID_PARENT_OBJECT to "InvalidParentObject",
        RC_INVALID_DEVICE_PROP_FORMAT to "InvalidDevicePropFormat",
        RC_INVALID_DEVICE_PROP_VALUE to "InvalidDevicePropValue",
        RC_INVALID_PARAMETER to "InvalidParameter",
        RC_SESSION_ALREADY_OPEN to "SessionAlreadyOpen",
        RC_TRANSACTION_CANCELLED to "TransactionCancelled",
        RC_SPEC_DESTINATION_UNSUPPORTED to "SpecificationOfDestinationUnsupported",
    )

    /**
     * The lookup goes through NAMES. Unknown codes become "rc0x" plus lowercase, unpadded hex:
     * 0x201F finds its name, while 0xA001 gives "rc0xa001". Negative ints keep their sign, so -1
     * gives "rc0x-1".
     */
    fun describe(code: Int): String = NAMES[code] ?: "rc0x" + code.toString(16)

    /** Transient codes worth retrying. */
    fun isRetryable(code: Int): Boolean =
        code == RC_DEVICE_BUSY || code == RC_STORE_NOT_AVAILABLE

    /**
     * This is true only for 0x2003 and 0x2004. Neither code is retryable, so no code satisfies
     * both checks.
     */
    fun isSessionLost(code: Int): Boolean =
        code == RC_SESSION_NOT_OPEN || code == RC_INVALID_TRANSACTION_ID
}
