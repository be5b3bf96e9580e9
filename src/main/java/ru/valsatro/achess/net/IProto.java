package ru.valsatro.achess.net;

import java.io.IOException;
import java.util.UUID;

/**
 * Прокси для прочтения и записи данных многоверсионного протокола.
 */
public interface IProto {

	/**
	 * Версия используемого протокола.
	 * 
	 * @return
	 */
	int getVersion();

	/**
	 * Прочесть байт.
	 * 
	 * @return
	 * @throws IOException
	 */
	byte rb() throws IOException;

	/**
	 * Прочесть целое число.
	 * 
	 * @return
	 * @throws IOException
	 */
	int ri() throws IOException;

	/**
	 * Прочесть беззнаковый байт.
	 * 
	 * @return
	 * @throws IOException
	 */
	short rub() throws IOException;

	/**
	 * Записать байт.
	 * 
	 * @param code
	 * @throws IOException
	 */
	void wb(int code) throws IOException;

	/**
	 * Записать строку.
	 * 
	 * @param msg
	 * @throws IOException
	 */
	void wstr(String msg) throws IOException;

	/**
	 * Записать UUID.
	 * 
	 * @param id
	 * @throws IOException
	 */
	void writeUUID(UUID id) throws IOException;
}
