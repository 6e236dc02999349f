package tellanor.stub;

/** Endpoints of one area of the app. */
public class Owners {
    static void register() {
    }
}
