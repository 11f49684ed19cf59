// Stands in for the backend's group and points calls (gaps/3-groups-pay.md).
package stub.server;

class GroupApi {
	static void register() {
	}
}
