package br.com.ralnolor.client;

import android.content.Context;

import br.com.ralnolor.pro.R;

import com.caucho.hessian.client.HessianProxyFactory;

import java.net.MalformedURLException;

/**
 * Makes Hessian clients of the cloud backup services, at the address the cloud_service_url
 * setting gives.
 */
public class RalnolorCloudServiceFactory {

    private String mBaseUrl = null;

    public RalnolorCloudServiceFactory(Context context) {
        mBaseUrl = context.getString(R.string.cloud_service_url);
    }

    /**
     * A client of the service interface api, served at path below the base address.
     */
    @SuppressWarnings("unchecked")
    public <T> T createService(Class<T> api, String path) {
        try {
            return (T) new HessianProxyFactory().create(api, mBaseUrl + path);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid cloud service address: " + mBaseUrl + path, e);
        }
    }
}
