package ch.dunes.io;

public class MultipleObfuscatedFileEntryElement extends MultipleObfuscatedFileEntry
{
	public MultipleObfuscatedFileEntryElement(String type, String id)
	{
		super(type, id);
	}

	@Override
	public String getBaseName()
	{
		return "DUNES-ENTRY";
	}
}
