/*
 * Holds one card history entry: two money amounts as ints, plus a date and a transaction text kept
 * as strings.
 */
package com.ixrivik.objects;

public class CardHistory {
    /**
     * Nothing here relates finalMoney to transactionMoney; each value is stored exactly as given.
     */
    private int finalMoney;
    private int transactionMoney;
    /**
     * The date is an unparsed string, so its format and sort order are left to whoever builds and
     * reads it.
     */
    private String sDate;
    private String sTransaction;

    public CardHistory(int finalMoney, int transactionMoney, String sDate, String sTransaction) {
        this.finalMoney = finalMoney;
        this.transactionMoney = transactionMoney;
        this.sDate = sDate;
        this.sTransaction = sTransaction;
    }

    public int getFinalMoney() {
        return finalMoney;
    }

    public void setFinalMoney(int finalMoney) {
        this.finalMoney = finalMoney;
    }

    public int getTransactionMoney() {
        return transactionMoney;
    }

    public void setTransactionMoney(int transactionMoney) {
        this.transactionMoney = transactionMoney;
    }

    public String getsDate() {
        return sDate;
    }

    public void setsDate(String sDate) {
        this.sDate = sDate;
    }

    public String getsTransaction() {
        return sTransaction;
    }

    public void setsTransaction(String sTransaction) {
        this.sTransaction = sTransaction;
    }
}
