/*
 * Keeps a single lazily created instance that maps each host to one shared MQTTConnection. init
 * must first store a non-empty clientid and userid. After that, getMQTT creates the connection for
 * a host on first request and returns the same one afterwards. A connection removes itself through
 * removeMQTT when its last app leaves. destoryInstance destroys every connection and drops the
 * instance.
 */
package cn.xiaoneng.network;

import java.util.HashMap;
import java.util.Map;

public class MQTTConnectionManager
{
	
	//key : host
	private Map<String,MQTTConnection> _host2mqtt = null;

	private String _clientid = null;
	private String _userid = null;
	private boolean _init = false;
	private static MQTTConnectionManager _instance = null;
	
	private MQTTConnectionManager()
	{
		_host2mqtt = new HashMap<String, MQTTConnection>();
		_clientid = null;
		_userid = null;
	}
	
	public static MQTTConnectionManager getInstance()
	{
		if(_instance == null)
			_instance = new MQTTConnectionManager();
		
		return _instance;
	}
	
	/**
	 * After this, getInstance builds a fresh manager whose _init is false, so init must be called
	 * again before getMQTT returns connections.
	 */
	public static void destoryInstance()
	{
		try
		{
			if(_instance == null)
				return;
			_instance.destory();
			_instance = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void destory()
	{
		try
		{
			for(MQTTConnection mqtt : _host2mqtt.values())
			{
				if(mqtt == null)
					continue;
				mqtt.destory();
			}
			_host2mqtt.clear();
			_host2mqtt = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void init(String clientid, String userid)
	{
		try
		{
			if(userid == null || userid.length() <= 0)
				return;
			if(clientid == null || clientid.length() <= 0)
				return;
			
			_userid = userid;
			_clientid = clientid;
			_init = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public String getClientid()
	{
		return _clientid;
	}
	
	public String getUserid()
	{
		return _userid;
	}
	
	public MQTTConnection getMQTT(String host)
	{
		try
		{
			// Until init has succeeded, every request returns null and no connection is created.
			if(_init == false)
				return null;
			if(host == null || host.length() <= 0)
				return null;
			
			MQTTConnection mqtt = _host2mqtt.get(host);
			if(mqtt == null)
			{
				mqtt = new MQTTConnection(_clientid, host);
				_host2mqtt.put(host, mqtt);
			}
			return mqtt;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public void removeMQTT(String host)
	{
		try
		{
			if(host == null || host.length() <= 0)
				return;
			
			if(_host2mqtt.containsKey(host)==false)
				return;
			
			_host2mqtt.remove(host);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
