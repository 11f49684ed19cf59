// Stands in for the backend's video calls (gaps/2-videos.md).
package stub.server;

class VideoApi {
	static void register() {
	}
}
