package com.torvetia.meter;

/**
 * The login of the iTAM markets, which sign in through the panel web app (LoginHelperFactory's
 * classes[1]) rather than the sign-in screen, and whose meter collects nothing.
 */
public class OktaTokenLoginHelper extends LoginHelperBase {

    @Override
    public Class getSignInActivityClass() {
        return LoginHelperFactory.getInstance().classes[1];
    }

    @Override
    public Class getMainServiceClass() {
        return LoginHelperFactory.getInstance().classes[2];
    }

    @Override
    public String getBusinessUnit() {
        return "iTAM";
    }
}
