/*
 * Holds an HTTP status code and body text; the defaults -1 and null mean no reply was read. The
 * setters return this so they can be chained.
 */
package by.dorrovo.splice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
    private Integer code;
    private String data;

    public HttpResponse() {
    	this.code = -1;
    	this.data = null;
    }
    
    public HttpResponse(Integer code, String data) {
    	this.code = code;
    	this.data = data;    	
    }
    
    public HttpResponse setCode(Integer code) {
    	this.code = code;
    	return this;
    }
    
    public Integer getCode() {
    	return this.code;
    }
    
    public HttpResponse setData(String data) {
    	this.data = data;
    	return this;
    }
    
    public String getData() {
    	return this.data;
    }
    
    public JSONObject toJSONObject() throws JSONException {
    	JSONObject json = null;
    	// Any parse failure, a null body included, is swallowed, so a null return means the body
    	// wasn't a JSON object.
    	try { json = new JSONObject(this.data); } catch (Exception e) {}
    	return json;
    }
    
    public JSONArray toJSONArray() throws JSONException {
    	JSONArray json = null;
    	try { json = new JSONArray(this.data); } catch (Exception e) {}
    	return json;
    }

}
