/**
 * Holds one RecordHeader2 as a plain Object; that is the only type the public constructor accepts.
 */
public final class ObjectWrapper {
	final Object wrapped;

	private ObjectWrapper (Object object) {
		wrapped = object;
	}
	public ObjectWrapper (RecordHeader2 uiObject) {
		this ((Object) uiObject);
	}
}
