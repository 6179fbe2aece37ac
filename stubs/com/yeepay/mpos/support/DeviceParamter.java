package com.yeepay.mpos.support;

/** Stands in for the host payment app's reader interface package (no registry serves it): the device parameters a driver keeps. */
public enum DeviceParamter {
	DeviceParamTrmnlNo, DeviceParamMerchNo, DeviceParamBatchNo, DeviceParamFlowNo, DeviceParamSignFlag,
	DeviceParamSettleFlag, DeviceParamParamterVersion, DeviceParamParamterTaskId, DeviceParamSoftVersion,
	DeviceParamSoftTaskId, DeviceParamMerchNm, DeviceParamDebitTotalAmount, DeviceParamDebitTotalCount,
	DeviceParamCreditTotalAmount, DeviceParamCreditTotalCount, DeviceParamSignedDate,
	DeviceParamLastOrderPrintStatus, DeviceParamMerchCode, DeviceParamPosYear, DeviceParamUpadteUrl,
	DeviceParamPosDate, DeviceParamUnconfirmRecord, DeviceParamTmsFlag, DeviceParamPosSN
}
