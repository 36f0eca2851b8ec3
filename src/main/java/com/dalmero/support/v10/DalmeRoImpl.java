package com.dalmero.support.v10;

import android.annotation.TargetApi;

import com.dalmero.AbstractDalmeRoImpl;

@TargetApi(10)
public class DalmeRoImpl extends AbstractDalmeRoImpl {
    /**
     * The single instance returned by getShared. The DalmeRo facade calls through it.
     */
    public static final DalmeRoImpl shared = new DalmeRoImpl();

    @Override
    public AbstractDalmeRoImpl getShared() {
        return shared;
    }

}
