package tellanor.stub;

/** Endpoints of one area of the app. */
public class Accounts {
    static void register() {
    }
}
