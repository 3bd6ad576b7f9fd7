/*
 * Subclass of DataObject whose toJSON, like the base one, throws RuntimeException.
 */
package nielsen.metersdk.models;

import org.json.JSONObject;

public class DataInterface extends DataObject{
        @Override
        public JSONObject toJSON() {
            throw new RuntimeException();
        }
}
