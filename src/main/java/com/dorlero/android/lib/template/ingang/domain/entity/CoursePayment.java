/*
 * Holds one course purchase: the user, the typed course key, a payment flag, and the payment,
 * start and end times as Unix seconds. Extra accessors turn those raw fields into Date or boolean
 * values. CoursePaymentDao reads and writes through the underscore getters and setters, while the
 * camel-case pairs share the same fields. isPaused combines the start date with a one-day
 * allowance.
 */
package com.dorlero.android.lib.template.ingang.domain.entity;

import android.text.format.DateUtils;

import com.dorlero.android.lib.template.domain.entity.Payment;
import com.dorlero.libdoyacutils.UtilityFunctions;

import java.util.Date;

/**
 * 구매 여부
 */
public class CoursePayment extends Payment {

    private long no;

    /**
     * 아이디
     */
    private String userid;

    /**
     * 강좌 아이디
     */
    private String typedPk;


    /**
     * 결제 날짜(Unix타임스탬프)
     */
    private String money_day;

    /**
     * 강좌 시작 날짜(Unix타임스탬프)
     */
    private int s_day;

    /**
     * 강좌 종료 날짜(Unix타임스탬프)
     */
    private int e_day;

    /**
     * 결제 유/무
     */
    private String money_yn;

    /**
     * 강좌구분(알파벳순번)
     * <li>alphabet순번은 1=a, 2=b, 3=c ...</li>
     */
    private int abc_gubun;

    /**
     * 더보기 부분 노출 여부우
     */
    private boolean visible = true;

    @Override
    public long getNo() {
        return this.no;
    }

    public void setNo(long no) {
        this.no = no;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * Alias of getUserid that reads the same field.
     */
    public String getUserId() {
        return userid;
    }

    public void setUserId(String userId) {
        this.userid = userId;
    }

    public String getTypedPk() {
        return typedPk;
    }

    public void setTypedPk(String typedPk) {
        this.typedPk = typedPk;
    }

    public String getMoney_day() {
        return money_day;
    }

    public void setMoney_day(String money_day) {
        this.money_day = money_day;
    }

    /**
     * money_day holds seconds as text: "1700000000" gives the Date at 1700000000000 ms, null or
     * "0" gives null, and other non-numeric text throws NumberFormatException.
     */
    public Date getMoneyDay() {
        if (this.money_day == null || this.money_day.equals("0")) {
            return null;
        }
        return new Date(Long.parseLong(this.money_day) * 1000);
    }

    public void setMoneyDay(final Date moneyDay) {
        // Integer division drops the milliseconds, so the stored value is whole seconds.
        this.money_day = String.valueOf(moneyDay.getTime() / 1000);
    }

    public int getS_day() {
        return s_day;
    }

    public void setS_day(int s_day) {
        this.s_day = s_day;
    }

    public Date getStartDate() {
        if (s_day == 0) {
            return null;
        }
        // Multiplying by 1000L widens to long first; in int arithmetic, s_day * 1000 would
        // overflow for any time more than about 24.8 days after the epoch.
        return new Date(s_day * 1000L);
    }

    public void setStartDate(final Date startDate) {
        // The cast keeps whole seconds in an int, matching the INTEGER column the DAO binds.
        this.s_day = (int) (startDate.getTime() / 1000);
    }

    public int getE_day() {
        return e_day;
    }

    public void setE_day(int e_day) {
        this.e_day = e_day;
    }

    @Override
    public Date getEndDate() {
        if (this.e_day == 0) {
            return null;
        }
        return new Date(this.e_day * 1000L);
    }

    public void setEndDate(final Date endDate) {
        this.e_day = (int) (endDate.getTime() / 1000);
    }

    public String getMoney_yn() {
        return money_yn;
    }

    public void setMoney_yn(String money_yn) {
        this.money_yn = money_yn;
    }

    public boolean isPaid() {
        // Only the exact lowercase "y" counts as paid; null, "n" and "Y" all give false.
        return this.money_yn != null && this.money_yn.equals("y");
    }

    public void setPaid(final boolean paid) {
        this.money_yn = paid ? "y" : "n";
    }

    public int getAbc_gubun() {
        return abc_gubun;
    }

    public void setAbc_gubun(int abc_gubun) {
        this.abc_gubun = abc_gubun;
    }

    public int getAbcGubun() {
        return this.getAbc_gubun();
    }

    public void setAbcGubun(final int abcGubun) {
        this.setAbc_gubun(abcGubun);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    /**
     * getVisible is the getter that CoursePaymentDao calls when it binds the VISIBLE column.
     */
    public boolean getVisible() {
        return this.isVisible();
    }

    // relations
    private RegularCourse regularCourse;

    /**
     * The related RegularCourse and MiniCourse are held only in memory; CoursePaymentDao neither
     * binds nor reads them.
     */
    public RegularCourse getRegularCourse() {
        return regularCourse;
    }

    public void setRegularCourse(final RegularCourse regularCourse) {
        this.regularCourse = regularCourse;
    }

    private MiniCourse miniCourse;

    public MiniCourse getMiniCourse() {
        return miniCourse;
    }

    public void setMiniCourse(final MiniCourse miniCourse) {
        this.miniCourse = miniCourse;
    }

    public boolean isPaused() {
        // Checks the start date moved back one day. When s_day is 0, there is no start date, so it is
        // not paused.
        if (getStartDate() == null) return false;
        final Date stayDay = new Date(getStartDate().getTime() - DateUtils.DAY_IN_MILLIS); //1일 연기를 허용하도록 한다
        return !UtilityFunctions.isExpired(stayDay, true);
    }
}
