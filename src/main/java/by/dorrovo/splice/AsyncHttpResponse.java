/*
 * Callback that receives the HttpResponse of a finished AsyncHttp request.
 */
package by.dorrovo.splice;

public interface AsyncHttpResponse {
    public void response(HttpResponse response);
}
