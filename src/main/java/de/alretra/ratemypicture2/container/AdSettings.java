/*
 * Plain mutable holder for two advertising options, a force flag and the String preferedAd; both
 * stay unset until their setters are called.
 */
package de.alretra.ratemypicture2.container;

public class AdSettings
{
	private boolean forceAd;

	private String preferedAd;

	public AdSettings()
	{
	}

	public boolean isForceAd()
	{
		return forceAd;
	}

	public void setForceAd(boolean forceAd)
	{
		this.forceAd = forceAd;
	}

	public String getPreferedAd()
	{
		return preferedAd;
	}

	public void setPreferedAd(String preferedAd)
	{
		this.preferedAd = preferedAd;
	}

}
