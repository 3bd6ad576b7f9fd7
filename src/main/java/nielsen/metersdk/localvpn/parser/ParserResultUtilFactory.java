package nielsen.metersdk.localvpn.parser;

public class ParserResultUtilFactory {
    private static final ParserResultUtilFactory instance = new ParserResultUtilFactory();

    public static ParserResultUtilFactory getInstance() {
        return instance;
    }

    public final ParserResultUtilBase parserResultUtilBase = new ParserResultUtilBase();
}
