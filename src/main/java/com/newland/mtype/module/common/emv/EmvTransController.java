package com.newland.mtype.module.common.emv;

import java.math.BigDecimal;

public interface EmvTransController {

    void startEmv(BigDecimal amount, BigDecimal cashback, boolean issuerAuthFlag);

    EmvTransInfo secondIssuance(SecondIssuanceRequest request);
}
