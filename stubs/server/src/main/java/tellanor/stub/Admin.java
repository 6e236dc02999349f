package tellanor.stub;

/** Endpoints of one area of the app. */
public class Admin {
    static void register() {
    }
}
