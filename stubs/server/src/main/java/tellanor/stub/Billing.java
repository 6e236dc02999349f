package tellanor.stub;

/** Endpoints of one area of the app. */
public class Billing {
    static void register() {
    }
}
