// Part of the replacement backend's web pages (see Pages).
package stub.server;

class GroupCoursePages {
	static void register() {
	}
}
