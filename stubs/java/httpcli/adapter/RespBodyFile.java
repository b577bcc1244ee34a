/*
 * Stand-in for the maker's httpcli library (not served by any registry): httpcli.adapter.RespBodyFile,
 * the older name of httpcli.convert.FileResponseBodyConvert (same behaviour).
 * Written from the callers in src/main/java.
 */
package httpcli.adapter;

import httpcli.convert.FileResponseBodyConvert;

public class RespBodyFile extends FileResponseBodyConvert {

    @Override
    public RespBodyFile setDir(String dir) {
        super.setDir(dir);
        return this;
    }

    @Override
    public RespBodyFile setName(String name) {
        super.setName(name);
        return this;
    }
}
