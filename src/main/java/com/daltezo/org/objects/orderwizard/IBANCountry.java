/*
 * Plain holder pairing a country id with three expected lengths for IBAN, bank account and bank
 * code; nothing here checks or uses them.
 */
package com.daltezo.org.objects.orderwizard;

public class IBANCountry {

    private String id;
    private int iBanLength, bankAccountLength;
    private int bankCodeLength;

    /**
     * The argument order (id, bankAccountLength, bankCodeLength, iBanLength) differs from the
     * field order, so callers must pass the lengths in this order.
     */
    public IBANCountry(String id, int bankAccountLength, int bankCodeLength, int iBanLength) {
        this.bankCodeLength = bankCodeLength;
        this.bankAccountLength = bankAccountLength;
        this.id = id;
        this.iBanLength = iBanLength;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getiBanLength() {
        return iBanLength;
    }

    public void setiBanLength(int iBanLength) {
        this.iBanLength = iBanLength;
    }

    public int getBankAccountLength() {
        return bankAccountLength;
    }

    public void setBankAccountLength(int bankAccountLength) {
        this.bankAccountLength = bankAccountLength;
    }

    public int getBankCodeLength() {
        return bankCodeLength;
    }

    public void setBankCodeLength(int bankCodeLength) {
        this.bankCodeLength = bankCodeLength;
    }
}
