// Stands in for the backend's course management calls (gaps/5-courses-manage.md).
package stub.server;

class CourseManageApi {
	static void register() {
	}
}
