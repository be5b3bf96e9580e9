package ru.valsatro.achess.net;

import java.io.IOException;

import ru.valsatro.achess.control.ChessEvent;

/**
 * Интерфейс загрузчика расширения сетевого протокола.
 */
public interface IProtoExtension {
	
	/**
	 * Версия расширения сетевого протокола.
	 * 
	 * @return
	 */
	int getVersion();

	/**
	 * Прочесть фрагмент данных, если это возможно.
	 * 
	 * @param protoReader
	 * @param event 
	 * @return
	 * @throws IOException
	 */
	boolean readMsg(IProto protoReader, ChessEvent event) throws IOException;

	/**
	 * Записать фрагмент данных, если это возможно.
	 * 
	 * @param protoWriter
	 * @param event
	 * @return
	 * @throws IOException
	 */
	boolean writeMsg(IProto protoWriter, ChessEvent event) throws IOException;

}
