/*
 * Parses one tab-separated line of the mediation setting into a provider name, an integer weight
 * and optional extra parameters.
 */
package jp.maru.mrd.wall.mediation;

public class WallEntry {
    private String _providerName;
    private int _weight;
    private String[] _params;

    public WallEntry(String line) {
        final String tabC = "\t";
        // The limit of 3 keeps every tab after the second inside parts[2]. For
        // "gamefeat\t2\tabc\tdef" this gives provider gamefeat, weight 2 and params abc and def. A
        // line with no tab, or with a weight that is not a number, throws here.
        String parts[] = line.split(tabC, 3);
        _providerName = parts[0];
        _weight = Integer.parseInt(parts[1]);
        if (parts.length > 2) {
            _params = parts[2].split(tabC);
        }
    }

    public String getProviderName() {
        return _providerName;
    }

    public int getWeight() {
        return _weight;
    }

    public String[] getParams() {
        return _params;
    }

    /**
     * Returns null when there are no params or when key is past the end of them.
     */
    public String getParam(int key) {
        String param = null;
        if (_params != null && _params.length > key) {
            param = _params[key];
        } else {
            if (Config.LOG_LEVEL_ > 0) {
                StringBuilder errorMsg = new StringBuilder()
                    .append("The key(").append(String.valueOf(key)).append(") ").append("does not exist in _params");
            }
        }
        return param;
    }
}
