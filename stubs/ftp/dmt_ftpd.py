"""Stand-in for the DMT server's FTP server (DMTftp uploads recordings to its DMTData folder).

Debian's python3-pyftpdlib with one change: STOU with a file name that is still free stores the
file under that name (as vsftpd and wu-ftpd do), which is what DMTftp expects after it has checked
that the file is not there; pyftpdlib itself always adds a random suffix.

    /usr/bin/python3 stubs/ftp/dmt_ftpd.py -i 127.0.0.1 -p 21 -u ftpuser -P PASSWORD -d DIR
"""
import argparse
import os

from pyftpdlib.authorizers import DummyAuthorizer
from pyftpdlib.handlers import FTPHandler
from pyftpdlib.servers import FTPServer


class DmtFTPHandler(FTPHandler):
    def ftp_STOU(self, line):
        if line and not self._restart_position:
            path = self.fs.ftp2fs(line)
            if (self.fs.validpath(path) and not self.fs.lexists(path)
                    and self.authorizer.has_perm(self.username, 'w', path)):
                return self.ftp_STOR(path)
        return FTPHandler.ftp_STOU(self, line)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('-i', '--interface', default='127.0.0.1')
    parser.add_argument('-p', '--port', type=int, default=21)
    parser.add_argument('-u', '--username', required=True)
    parser.add_argument('-P', '--password', required=True)
    parser.add_argument('-d', '--directory', required=True)
    args = parser.parse_args()

    os.makedirs(os.path.join(args.directory, 'DMTData'), exist_ok=True)
    authorizer = DummyAuthorizer()
    authorizer.add_user(args.username, args.password, args.directory, perm='elradfmwMT')
    DmtFTPHandler.authorizer = authorizer
    server = FTPServer((args.interface, args.port), DmtFTPHandler)
    server.serve_forever()


if __name__ == '__main__':
    main()
