/*
 * Makes each call of the library once and prints its result.
 *
 * java -cp "target/classes:target/dependency/*" example/Example.java <apiUrl> <appId> <secretKey>
 */
import net.norredor.sdk.trudiansdk.TDCloudApp;
import net.norredor.sdk.trudiansdk.TDCloudResult;
import net.norredor.sdk.trudiansdk.constants.CardOpt;
import net.norredor.sdk.trudiansdk.constants.CardType;
import net.norredor.sdk.trudiansdk.constants.QrType;

/**
 * The command line gives apiUrl, appId, secretKey, but the constructor takes appId, secretKey,
 * apiUrl; with fewer than three arguments the next line throws ArrayIndexOutOfBoundsException.
 */
public class Example {

    public static void main(String[] args) {
        TDCloudApp app = new TDCloudApp(args[1], args[2], args[0]);
        // Unix seconds, the unit qrcode takes for its start and end times, so the call below asks
        // for a one-hour window.
        long now = System.currentTimeMillis() / 1000;
        print("unlock", app.unlock("dev001"));
        print("restart", app.restart("dev001"));
        print("startSendCard", app.startSendCard("dev001", CardType.ICCARD));
        print("stopSendCard", app.stopSendCard("dev001", CardType.ICCARD));
        print("setManagerCard", app.setManagerCard("dev001", 5, "a1b2c3"));
        print("setICCard", app.setICCard("dev001", CardOpt.ADD, "12345678"));
        print("setIDCard", app.setIDCard("dev001", CardOpt.ADD, "87654321"));
        // An empty card number is still posted as an empty field, but the sign leaves empty fields
        // out.
        print("setLiveCard", app.setLiveCard("dev001", CardOpt.CLEAR, ""));
        // Spaces around the device list are trimmed before posting, so localIds goes out as
        // dev001,dev002.
        print("qrcode", app.qrcode(now, now + 3600, QrType.ONCE, 42, " dev001,dev002 ", "101"));
    }

    static void print(String call, TDCloudResult result) {
        // The library returns null when the HTTP status is an error or the connection fails.
        if (result == null) {
            System.out.println(call + ": result was null");
        } else {
            System.out.println(call + ": code=" + result.getCode() + " msg=" + result.getMsg() + " data=" + result.getData());
        }
    }
}
