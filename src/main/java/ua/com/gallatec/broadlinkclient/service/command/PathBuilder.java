/*
 * Accumulates a path that starts as "/" and always ends with "/". Each append adds the value
 * unchanged, then a slash, so append("a").append("b") gives "/a/b/".
 */
package ua.com.gallatec.broadlinkclient.service.command;

public final class PathBuilder {
    private String path = "/";

    public final String getPath() {
        return this.path;
    }

    public final PathBuilder append(String value) {
        StringBuilder builder = new StringBuilder();
        String current = this.path;
        this.path = builder.append(current).append(value).append("/").toString();
        return this;
    }

    @Override
    public String toString() {
        return this.path;
    }
}
