/*
 * Describes one SOAP call: subclasses give the endpoint URL, the SOAPAction value, the request
 * object and how to parse the reply. The base supplies the envelope and service namespaces.
 * ChargeAmountsSoapAction asks the online shop URL from the settings for GetAutoChargeAmounts and
 * turns the reply into RechargeAmount values.
 */
package unique.packagename.http;

import org.ksoap2.serialization.SoapObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.recharge.RechargeAmount;
import unique.packagename.settings.SettingsEditor;

public abstract class SoapAction {
	
	public abstract String getUrl();
	
	public abstract String getAction();
	
	public abstract SoapObject getRequest();
	
	public abstract Object parseResponse(SoapObject response);
	
	public String getSoapName() {
		return "http://schemas.xmlsoap.org/soap/envelope/";
	}
	
	public String getNamespace() {
		return "http://www.jalvatra.com/";
	}

	public static class ChargeAmountsSoapAction extends SoapAction {
		
		private static final String ACTION = "GetAutoChargeAmounts";
		
		@Override
		public String getUrl() {
			return VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_ONLINE_SHOP_URL).getValue();
		}

		@Override
		public String getAction() {
			// The SOAPAction value is the service namespace with the operation name appended.
			return getNamespace() + ACTION;
		}

		@Override
		public SoapObject getRequest() {
			final SoapObject request = new SoapObject(getNamespace(), ACTION);
			
			request.addProperty("idClient", -1);
			request.addProperty("clientType", 32);
			
			return request;
		}

		@Override
		public Object parseResponse(SoapObject response) {
			
			// Builds one RechargeAmount per child property. Each child must be a SoapObject whose
			// Amount attribute parses as a double, so "10.5" gives 10.5; otherwise a cast or
			// NumberFormatException escapes.
			RechargeAmount[] ret = new RechargeAmount[response.getPropertyCount()];
			
			for (int i = 0; i < response.getPropertyCount(); i++) {
				SoapObject el = (SoapObject)response.getProperty(i);
				Double amout = Double.parseDouble(el.getAttributeAsString("Amount"));
				String description = el.getAttributeAsString("Description");
							
				ret[i] =  new RechargeAmount(amout, description);
			}
			
			return ret;
		}

	}

}
