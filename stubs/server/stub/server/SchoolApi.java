// Stands in for the backend's school and magazine calls (gaps/7-schools-magazine-components.md).
package stub.server;

class SchoolApi {
	static void register() {
	}
}
