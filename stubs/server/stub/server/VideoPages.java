// Part of the replacement backend's web pages (see Pages).
package stub.server;

class VideoPages {
	static void register() {
	}
}
