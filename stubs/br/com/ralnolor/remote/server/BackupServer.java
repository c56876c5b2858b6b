/*
 * Stand-in for the cloud backup server, which cannot be had here: it serves BackupService over
 * Hessian on this machine, keeping accounts and backups in memory.
 */
package br.com.ralnolor.remote.server;

import br.com.ralnolor.core.CloudAccount;
import br.com.ralnolor.core.CloudBackup;
import br.com.ralnolor.remote.service.BackupService;

import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on 127.0.0.1 at the address the app's cloud_service_url setting names:
 * http://127.0.0.1:8089/ralnolor/backupservice. Run it with
 * mvn -q compile exec:java -Dexec.mainClass=br.com.ralnolor.remote.server.BackupServer
 */
public class BackupServer implements BackupService {

    public static final int PORT = 8089;
    public static final String PATH = "/ralnolor/backupservice";

    private final Map<String, CloudAccount> mAccounts = new ConcurrentHashMap<String, CloudAccount>();
    private final Map<String, CloudBackup> mBackups = new ConcurrentHashMap<String, CloudBackup>();
    private final HttpServer mServer;

    public BackupServer(int port) throws IOException {
        final HessianSkeleton skeleton = new HessianSkeleton(this, BackupService.class);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(PATH, exchange -> answer(exchange, skeleton));
    }

    public static void main(String[] args) throws IOException {
        new BackupServer(PORT).start();
        System.out.println("Cloud backup server stand-in at http://127.0.0.1:" + PORT + PATH);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private static void answer(HttpExchange exchange, HessianSkeleton skeleton) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int status = 200;
        try {
            skeleton.invoke(exchange.getRequestBody(), reply);
        } catch (Exception e) {
            status = 500;
        }
        exchange.getResponseHeaders().set("Content-Type", "x-application/hessian");
        exchange.sendResponseHeaders(status, reply.size());
        try (OutputStream out = exchange.getResponseBody()) {
            reply.writeTo(out);
        }
    }

    @Override
    public int getCloudBackupVersion() {
        return 1;
    }

    /**
     * A new account, with a fresh code, for the device uuid it is sent.
     */
    @Override
    public CloudAccount createCloudAccount(String uuid) {
        CloudAccount account = new CloudAccount();
        account.setCode(UUID.randomUUID().toString().substring(0, 8));
        account.setUuid(uuid);
        mAccounts.put(account.getCode(), account);
        return account;
    }

    @Override
    public CloudAccount getCloudAccountByCode(String code) {
        return mAccounts.get(code);
    }

    /**
     * Keeps the backup as the account's last one; an unknown account is refused.
     */
    @Override
    public boolean createBackup(CloudBackup backup) {
        if (backup.getAccount() == null || !mAccounts.containsKey(backup.getAccount().getCode())) {
            return false;
        }
        mBackups.put(backup.getAccount().getCode(), backup);
        return true;
    }

    @Override
    public CloudBackup getBackup(CloudAccount account) {
        return mBackups.get(account.getCode());
    }
}
