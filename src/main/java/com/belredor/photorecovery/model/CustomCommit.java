/*
 * Holds a user's quota and service state and turns it into display text: remaining quota is free
 * count minus used count, and the expiry line falls back to a free-trial label when no due date is
 * set.
 */
package com.belredor.photorecovery.model;

public class CustomCommit {



    private long usedCount;

    private long freeCount;

    private boolean vip;

    private String dueDate;




    public long getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(long usedCount) {
        this.usedCount = usedCount;
    }

    public long getFreeCount() {
        return freeCount;
    }

    public void setFreeCount(long freeCount) {
        this.freeCount = freeCount;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }





    public String txt_canBeUseCount()
    {
        // Not clamped at zero, so used 12 against free 10 shows -2.
        return "剩余额度: " + (freeCount - usedCount);
    }

    public long val_canBeUseCount()
    {
        return (freeCount - usedCount);
    }


    public String txt_canBeUseDate()
    {
        // Only a null due date gets the trial label; any other string is printed unchanged.
        if(this.dueDate == null)
        {
            return "服务有效期至: " + "免费体验期";
        }
        else
        {
            return "服务有效期至: " + this.dueDate;
        }


    }


}
