// Stands in for the backend's course calls (gaps/4-courses-view.md).
package stub.server;

class CourseApi {
	static void register() {
	}
}
