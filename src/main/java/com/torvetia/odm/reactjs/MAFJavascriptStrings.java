package com.torvetia.odm.reactjs;

/**
 * The string holder of the web app bridge; {@link WebViewClientVisitor} keeps its instance.
 */
public class MAFJavascriptStrings {

    private static final MAFJavascriptStrings instance = new MAFJavascriptStrings();

    public static MAFJavascriptStrings getInstance() {
        return instance;
    }

    private MAFJavascriptStrings() {
    }
}
