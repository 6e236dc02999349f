package tellanor.stub;

/** Endpoints of one area of the app. */
public class MateMaking {
    static void register() {
    }
}
