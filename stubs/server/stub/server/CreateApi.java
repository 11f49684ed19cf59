// Stands in for the backend's upload and sync calls (gaps/6-create-edit.md), e.g. /uploadStatus from the uploads of UploadSocket.
package stub.server;

class CreateApi {
	static void register() {
	}
}
