/*
 * Runs a line-based TCP server on port 5000 that serves one client at a time, forever: "conncheck"
 * gets a connection confirmation, other lines are echoed back with a prefix, and "ciao!" ends the
 * session after its reply.
 */
package jalmevo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class JalmeVo {

    public static void main(String[] args) {
        int portNumber = 5000;
        // Stays null until the first pass; if binding fails, the catch reports it and the next
        // pass retries.
        ServerSocket serverSocket = null;
        while (true) {
            System.out.println("Avvio istanza server");
            // The port is bound once and stays open, so clients waiting in its backlog are served
            // in turn; the client socket closes when this block ends, so each instance serves one client.
            try (
                    Socket clientSocket = (serverSocket != null ? serverSocket
                            : (serverSocket = new ServerSocket(portNumber, 100))).accept(); PrintWriter out
                    = new PrintWriter(clientSocket.getOutputStream(), true); BufferedReader in
                    = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));) {
                String inputLine;
                // readLine yields null once the client closes its side, ending the session.
                while ((inputLine = in.readLine()) != null) {
                    String outputLine;
                    if (inputLine.compareTo("conncheck") == 0) {
                        System.out.println("Connessione in ingresso da: " + clientSocket.getInetAddress().getHostAddress());
                        outputLine = "Connessione stabilita";
                    } else {
                        System.out.println("Ricevuto: " + inputLine);
                        outputLine = "Ciao, mi hai appena scritto: " + inputLine;                        
                    }
                    // The writer autoflushes, so each reply is sent at once.
                    out.println(outputLine);
                    if (inputLine.equals("ciao!")) {
                        System.out.println("Ricevuto codice di uscita bye bye");
                        break;                        
                    }
                                   
                }
            } catch (IOException e) {
                // An I/O error ends only the current session; the loop goes on to accept the next
                // client.
                System.out.println(e.getMessage());
            }
        }
    }
}
