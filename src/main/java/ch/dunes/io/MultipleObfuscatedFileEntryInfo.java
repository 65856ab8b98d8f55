package ch.dunes.io;

public class MultipleObfuscatedFileEntryInfo extends MultipleObfuscatedFileEntry
{
	public MultipleObfuscatedFileEntryInfo(String type, String id)
	{
		super(type, id);
	}

	@Override
	public String getBaseName()
	{
		return "DUNES-INFO";
	}
}
