/*
 * Serves each loopback HTTP client on its own thread. After reading the request headers, it sends
 * a multipart/x-mixed-replace reply with a new blue 160x120 JPEG every 100 ms until the server
 * socket closes or a write fails. It also counts the clients being served. Port 0 picks a free
 * port, which getURI reports.
 */
package camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for a network camera: an HTTP server on 127.0.0.1 that serves an MJPEG stream of
 * frames it draws itself, a blue picture with a frame counter, until the client goes.
 */
public class CameraServer implements Runnable {
    private final ServerSocket server;
    private final AtomicInteger clients = new AtomicInteger();

    public CameraServer(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        new Thread(this, "Camera stand-in").start();
    }

    public String getURI() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/video.mjpg";
    }

    /**
     * The clients being served now.
     */
    public int getClients() {
        return clients.get();
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                new Thread(() -> serve(client), "Camera stand-in client").start();
            } catch (IOException e) {
                // Closed
            }
        }
    }

    private void serve(Socket client) {
        clients.incrementAndGet();
        try (Socket socket = client) {
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            // Skip the request up to its blank line
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
            }
            OutputStream out = socket.getOutputStream();
            out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes("US-ASCII"));
            for (int frame = 0; !server.isClosed(); frame++) {
                byte[] jpeg = drawFrame(frame);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes("US-ASCII"));
                out.write(jpeg);
                out.write("\r\n".getBytes("US-ASCII"));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The client went
        } finally {
            clients.decrementAndGet();
        }
    }

    private static byte[] drawFrame(int frame) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.drawString("Frame " + frame, 10, 20);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", bytes);
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        CameraServer camera = new CameraServer(Integer.parseInt(args[0]));
        System.out.println("Camera stand-in serving " + camera.getURI());
    }
}
