package tellanor.stub;

/** Replacement chat server: socket.io events and the chat REST API under /apis/. */
public class ChatServer {
    static void start(int port) {
    }
}
