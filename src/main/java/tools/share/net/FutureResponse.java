/*
 * Callback that receives a request's id and its response text.
 */
package tools.share.net;

public interface FutureResponse<V>
{
	public void OnResponse(long id, V response);
}
