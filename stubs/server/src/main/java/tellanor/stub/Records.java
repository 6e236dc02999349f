package tellanor.stub;

/** Endpoints of one area of the app. */
public class Records {
    static void register() {
    }
}
