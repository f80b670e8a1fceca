// Stand-in for the private ZineOne SDK (m.z1), which no registry serves: only the members this app
// calls. ZineOne hands the raw data of its server's replies to this handler.
package m.z1;

import java.util.Map;

public interface RawDataHandler {
    void handle(Map<String, Object> map);
}
